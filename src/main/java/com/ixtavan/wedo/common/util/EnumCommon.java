/*
 * Enums implementing this interface expose an int code and a String msg. The static helpers
 * translate between the two by calling the enum's values() reflectively and scanning the constants
 * in declaration order. fillEnumMsg and fillEnumCode build on those lookups: they collect an
 * object's fields by name across its whole class hierarchy, then copy a translated value from each
 * annotated field into the field that the annotation names.
 */
package com.ixtavan.wedo.common.util;

import com.ixtavan.wedo.common.annotation.EnumAnnotation;
import com.ixtavan.wedo.common.annotation.ReverseEnumAnnotation;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: EnumCommon <br/>
 * @Description:enum接口 <br/>
 */
public interface EnumCommon {

	public int getCode();

	public String getMsg();



	/**
	 * @Title: getMsgByCode
	 * @Description:根据code获取msg <br/>
	 */
	public static <E extends Enum<?>> String getMsgByCode(Class<E> enumClass, int code) {
		try {
			// values() is static, so invoke gets null as its target; the array cast succeeds only
			// when the enum implements this interface, and any reflective or cast failure becomes
			// a PARAM_ERROR BusinessException.
			EnumCommon[] enums = (EnumCommon[]) enumClass.getMethod("values").invoke(null);
			for (EnumCommon enu : enums) {
				// When codes repeat, the first constant in declaration order wins.
				if (code == enu.getCode()) {
					return enu.getMsg();
				}
			}
			// An unknown code yields an empty string rather than an error.
			return "";
		} catch (Exception e) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "枚举值错误");
		}
	}

	/**
	 * @Title: getCodeByMsg
	 * @Description:根据msg获取code <br/>
	 */
	public static <E extends Enum<?>> int getCodeByMsg(Class<E> enumClass, String msg) {
		if (StringUtils.isBlank(msg)) {
			// Blank input returns 0 without any reflection, the same value that a failed match
			// returns below.
			return 0;
		}
		try {
			EnumCommon[] enums = (EnumCommon[]) enumClass.getMethod("values").invoke(null);
			for (EnumCommon enu : enums) {
				// The comparison is exact and case-sensitive.
				if (msg.equals(enu.getMsg())) {
					return enu.getCode();
				}
			}
			return 0;
		} catch (Exception e) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "枚举说明错误");
		}
	}

	/**
	 * @Title: fillEnumMsg
	 * @Description: 枚举辅助类,根据enumCode填充enumMsg<br/>
	 */
	public static <T> void fillEnumMsg(T t) {
		if (t == null) {
			return;
		}
		try {
			@SuppressWarnings("rawtypes")
			Class superClass = t.getClass();
			Map<String, Field> map = new HashMap<String, Field>();
			// Subclass fields are put first and superclass fields overwrite any with the same
			// name, so on a name clash the superclass field is the one used.
			do {
				Field[] fields = superClass.getDeclaredFields();
				for (Field field : fields) {
					map.put(field.getName(), field);
				}
				superClass = superClass.getSuperclass();
			} while (superClass != null);
			for (Field field : map.values()) {
				EnumAnnotation anno = field.getAnnotation(EnumAnnotation.class);
				if (anno != null) {
					field.setAccessible(true);
					Object code = field.get(t);
					// A propName that matches no field is skipped silently.
					Field destField = map.get(anno.propName());
					if (destField != null) {
						// The cast unboxes, so a null code throws; that error and any
						// BusinessException from the lookup are caught below and rethrown as
						// BUSINESS_ERROR. The target field must accept a String.
						Object msg = EnumCommon.getMsgByCode(anno.enumClass(), (int) code);
						destField.setAccessible(true);
						destField.set(t, msg);
					}
				}
			}
		} catch (Exception e) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "枚举值转换失败");
		}
	}


	/**
	 * @Title: fillEnumCode
	 * @Description: 枚举辅助类,根据enumMsg填充enumCode<br/>
	 */
	public static <T> void fillEnumCode(T t) {
		if (t == null) {
			return;
		}
		try {
			@SuppressWarnings("rawtypes")
			Class superClass = t.getClass();
			Map<String, Field> map = new HashMap<String, Field>();
			do {
				Field[] fields = superClass.getDeclaredFields();
				for (Field field : fields) {
					map.put(field.getName(), field);
				}
				superClass = superClass.getSuperclass();
			} while (superClass != null);
			for (Field field : map.values()) {
				ReverseEnumAnnotation anno = field.getAnnotation(ReverseEnumAnnotation.class);
				if (anno != null) {
					field.setAccessible(true);
					Object msg = field.get(t);
					Field destField = map.get(anno.prop());
					if (destField != null) {
						// A null msg reaches the blank check and yields 0, while a non-String
						// value fails the cast. Example: "done" in the annotated field sets prop
						// to the code of the constant whose msg is "done", or to 0 if there is
						// none.
						Object code = EnumCommon.getCodeByMsg(anno.enumClass(), (String) msg);
						destField.setAccessible(true);
						destField.set(t, code);
					}
				}
			}
		} catch (Exception e) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "枚举值转换失败");
		}
	}


}
