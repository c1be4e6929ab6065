/*
 * Enum of user action kinds, each carrying a fixed integer code. A static block indexes every
 * constant by its code in allTypeMap as the class initialises.
 */
package cn.com.obrevan.constant.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserActionType
{	
	/**
	 * 登录
	 */
	LOGIN(1),
	/**
	 * 注册
	 */
	REGISTER(2),
	/**
	 * 我的消息
	 */
	USER_NOTICE(3),
	/**
	 * 周围的人
	 */
	USER_ARROUND(4);
	
	
	/**
	 * Must be initialised before the static block below runs. Java runs static initialisers in
	 * textual order, so moving this line after the block would make the puts fail with a
	 * NullPointerException.
	 */
	private static Map<Integer, UserActionType> allTypeMap = new HashMap<Integer, UserActionType>();
	static //把所有枚举对象放到一个 Map<Integer, UserActionType>中
	{
		UserActionType[] types = values();
		for (UserActionType uat : types)
		{
			// Keyed by code, so two constants sharing a code would leave only the later one in the
			// map. The four codes 1 to 4 are distinct.
			allTypeMap.put(uat.getUserActionType(), uat);
		}
	}
	
	/**
	 * 用户动作类型 code，用户与 values 一一对应的
	 */
	private int userActionType;
	//构造器中为 userActionType 赋值
	private UserActionType(int type)
	{
		this.userActionType = type;
	}
	
	public int getUserActionType()
	{
		return this.userActionType;
	}
	
}
