/*
 * Holds the application's fixed settings as public static constants: length and count limits,
 * numeric status codes, Redis key templates, display colors, separators and time conversions. Each
 * key template contains a single %s placeholder that callers fill with String.format.
 */
package com.ixtavan.wedo.common.constant;

public class BizConf {
	//所有可以配置的项目都放在这里吧
	//最大推荐课程数
	public static final Integer MAX_RECOMMEND_COURSE_COUNT = 10;
	//最大显示科目数
	public static final Integer MAX_SUBJECT_DISPLAY = 10;
	//最大课程组数
	public static final Integer MAX_COURSE_GROUP = 3;
	//原密码最大输入错误次数
	public static final int MAX_INPUT_PWD_ERROR = 3;
	
	/**
	 * Together with MAX_PWD_LENGTH, this sets the password length bounds at 6 and 16.
	 */
	public static final int MIN_PWD_LENGTH = 6;
	
	public static final int MAX_PWD_LENGTH = 16;
	
	//班级后台操作记录,加入学生
	public static final int BACK_LOG_JOIN_USER_TYPE = 0;
	//班级后台操作记录，绑定学生
	public static final int BACK_LOG_RELATE_USER_TYPE = 1;
	/**
	 * 验证码过期秒
	 */
	public static final long VERIFY_CODE_EXPIRE_TIME = 60 * 10;
	
	//机构最大显示课程数
	public static final Integer MAX_COURSE_DISPLAY = 4;
	//使用数字代替boolean值
	public static final Integer TRUE = 1;
	/**
	 * TRUE and FALSE are boxed Integers holding 1 and 0, so compare them with equals or after
	 * unboxing.
	 */
	public static final Integer FALSE = 0;
	//成功
	public static final int SUCCESS = 0;
	//失败
	public static final int FAILED = 1;
	//未知
	public static final int ONGOING = 2;

	//最大课时时长分钟
	public static final int MAX_WORK_TIME_DURATION = 960;
	/**
	 * Set against the 960 above, which is 16 hours when read as minutes.
	 */
	public static final int MIN_LESSON_TIME_DURATION = 30;
	/**
	 * 且微信绑定的信息
	 */
	//微信绑定发送短信 key
	public static final String WECHAT_BIND_USER_SEND_MSG_KEY="BOTAI_BUSINESS_WECHAT_BIND_USER_SEND_MSG_KEY_%s";
	//微信绑定验证信息
	public static final String WECHAT_BIND_USER_MSG_INTERNAL_KEY = "BOTAI_BUSINESS_WECHAT_BIND_USER_MSG_INTERNAL_KEY_%s";
	
	/**
	 * Key template with one %s, e.g. String.format(MODIFY_PASSWORD_SEND_MSG_KEY, id) appends id
	 * after the fixed text.
	 */
	public static final String MODIFY_PASSWORD_SEND_MSG_KEY="BOTAI_MODIFY_PASSWORD_SEND_MSG_KEY_%s";
	//修改密码验证信息
	public static final String MODIFY_PASSWORD_MSG_INTERNAL_KEY = "BOTAI_MODIFY_PASSWORD_MSG_INTERNAL_KEY_%s";
	
	/**
	 * 3600 seconds, one hour; MAX_SEND_SMS_INTERVAL below is 60 seconds.
	 */
	public static final long MAX_EXPIRE_SECONDS = 60 * 60;
	public static final long MAX_SEND_SMS_INTERVAL = 60;
	
	/**
	 * 系统使用的颜色
	 */
	public static final String BLACK_LIGHT = "#333333";
	
	public static final String GREEN_LIGHT = "#00CC99";
	
	public static final String BLUE_LIGHT = "#157dfb";
	
	/**
	 * Redis database index 1.
	 */
	public static final int KEY_REDIS_DB = 1;

	/**
	 * 字符串分隔符
	 */
	public static final String STRING_SPLIT = "@#@";
	/**
	 * STRING_SPLIT is a three-character separator; ID_SPLIT joins ids as in "3,5,8".
	 */
	public static final String ID_SPLIT = ",";
	/**
	 * 配置cookie 的path ，返回的值一定要是/
	 */
	public static final String WECHAT_COOKIE_PATH = "/";
	/**
	 * 微信cookie key
	 */
	public static final String WECHAT_COOKIE_ID = "WECHAT_COOKIE_ID";
	//分布式锁的值，仅仅要有就行
	public static final long FEI_DU_REDIS_LOCK_VAL = 1;
	//最大课程名字
	public static final int MAX_COURSE_NAME_LENGTH = 20;
	//最大课程描述信息长度
	public static final int MAX_COURSE_DESC_LENGTH = 50;
	//最大课程的价格
	public static final int MAX_COURSE_PRICE = 1000_0000;

	//最大的标签名字
	public static final int MAX_TAG_NAME_LENGTH = 10;
	//1块钱等于多少分
	public static final int ONE_YUAN_TO_FEN = 100;

	public static final int SCORE_DECIMAL = 100;
	public static final int FLOAT_SCALE = 2;
	public static final int FLOAT_PERCENT_SCALE = 4;

	//中文名字最大长度
	public static final int MAX_NAME_LENGTH = 20;


	//最大学校地址长度限制
	public static final int MAX_SCHOOL_ADDR_LENGTH = 128;

	//机构最多可以设置的科目
	public static final int MAX_SUBJECT_LENGTH = 5;


	//排课的最小学生数
	public static final int MIN_STUDENT_COUNT_BEFORE_SCHEDULE = 3;
	//教室最大容量
	public static final int MAX_ROOM_CAPACITY = 1000;
    //申请延迟跟进时间，最小天号
	public static final int APPLY_DELAY_FOLLOW_TIME_MIN_DAY = 30;

	public static final String DEFAULT_HEAD_IMG = "http://img.example/23337934_kbztpb9x.jpeg";

	public static final int MAX_CLUE_REMARK_LENGTH = 500;

	/**
	 * 3,600,000 fits in an int, but multiplying it by more than 596 in int arithmetic overflows
	 * past Integer.MAX_VALUE.
	 */
	public static final int MILLS_PER_HOUR = 60 * 60 * 1000;
	public static final int SECONDS_PER_HOUR = 60 * 60;
}
