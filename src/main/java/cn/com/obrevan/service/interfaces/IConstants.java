package cn.com.obrevan.service.interfaces;

/**
 * 服务与界面共同实现的常量接口
 */
public interface IConstants {
}
