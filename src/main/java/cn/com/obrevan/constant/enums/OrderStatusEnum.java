/*
 * Integer status codes for an order's lifecycle, from unpaid through paid online or offline,
 * cancelled, seller and buyer confirmation, to complete.
 */
package cn.com.obrevan.constant.enums;

public class OrderStatusEnum
{
    public static final int NO_PAID = 0;//初始化订单，未付款
    public static final int PAID_ONLINE = 1;//已付款的在线订单
    public static final int PAID_OFFLINE= 2;//已付款的线下订单
    public static final int CANCLED = 3;//已被取消订单
    public static final int SELLER_CONFIRM = 4; //卖家确认
    public static final int BUYER_CONFIRM = 5; //买家确认
    public static final int COMPLETE = 6; //已完成
}
