/*
 * Static regex checks for emails, phone numbers, names and passwords, built on patterns compiled
 * once. The validate methods return false on blank input, and filterInvalidateTel returns null.
 * digitalAndWordCheck, digitalValidate and validatePasswordDefault call the matcher directly and
 * throw NullPointerException on null.
 */
package com.ixtavan.wedo.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ParamValidateUtils {

    /**
     * 验证管理员email
     * 目前只接受3~20字母,数字,'.','-','_'组成的前缀
     */
    private static final Pattern MANAGER_EMAIL_PATTERN = Pattern
            .compile("^[\\w\\.\\-]{3,20}@(corp-one\\.example|corp-two\\.example)$");

    /**
     * 验证老师email. 暂时支持所有有效的邮箱
     */
    private static final Pattern TEACHER_EMAIL_PATTERN = Pattern
            .compile("^[\\w\\.\\-]{3,20}@([\\w\\-]){3,20}\\.[\\w\\.\\-]+$");

    /**
     * 6-30位 必须在大小写字母,数字,特殊字符中选取两种或以上的组合
     */
    private static final Pattern PASSWD_PATTERN = Pattern
            .compile("^(([a-z])|([A-Z])|([0-9])|([\\!@#$%\\^\\&\\*\\()\\-_=\\+\\.\\/~\\?\\<\\>:\"\\|])){6,30}$");

    /**
     * 验证手机号码
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^(\\+?86\\-?)?1\\d{2}\\-?\\d{4}\\-?\\d{4}$");

    /**
     * 验证固话 如: +86-0XXX-XXXXXXX (+86前缀可以省略), 0XX-XXXXXXXX, 0XXXXXXXXXX
     */
    private static final Pattern TEL_PATTERN = Pattern.compile("^(\\+?86\\-?)?0\\d{2,3}\\-?\\d{4}\\-?\\d{3,4}$");

    /**
     * 密码验证中，一个密码至少要满足的种类
     */
    public static final int MIN_PASSWORD_TYPE = 2;
    
    /**
     * The * quantifier lets the empty string match.
     */
    public static final Pattern DIGITAL_AND_WORD = Pattern.compile("[0-9A-Za-z]*");
    
    // 验证是否正整数
    public static final Pattern DIGITAL_VAL = Pattern.compile("^[1-9][0-9]*");

    /**
     * 验证email是否有效
     * 
     * @param email
     * @return
     */
    public static final boolean validateManagerEmail(String email) {
        return StringUtils.isNotBlank(email) && MANAGER_EMAIL_PATTERN.matcher(email).matches();
    }
    
    public static final boolean validateTeacherEmail(String email) {
        return StringUtils.isNotBlank(email) && TEACHER_EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 验证手机号码是否有效
     * 
     * @param mobile
     * @return
     */
    public static final boolean validateMobile(String mobile) {
        return StringUtils.isNotBlank(mobile) && MOBILE_PATTERN.matcher(mobile).matches();
    }

    /**
     * 验证固话或手机号码是否有效
     * 
     * @param tel
     * @return
     */
    public static final boolean validateTel(String tel) {
        // Accepts either a mobile or a landline format, so anything validateMobile accepts also
        // passes here.
        return StringUtils.isNotBlank(tel)
                && (MOBILE_PATTERN.matcher(tel).matches() || TEL_PATTERN.matcher(tel).matches());
    }

    /**
     * 验证管理员名称 有效位数为2~10的任意字符
     * 
     * @param name
     * @return
     */
    public static final boolean validateManagerName(String name) {
        // Length is counted in UTF-16 chars and includes leading and trailing spaces; names made
        // only of whitespace fail.
        return StringUtils.isNotBlank(name) && name.length() >= 2 && name.length() <= 10;
    }

    /**
     * 验证密码 6-30位 必须在大小写字母,数字,特殊字符中选取两种或以上的组合
     * 
     * @param password
     * @return
     */
    public static final boolean validatePassword(String password) {
        // Any character outside the four classes fails the whole match, so hit stays 0. In Java
        // each capture group keeps its last value even from earlier repetitions, so groups 2 to 5
        // show which classes appeared anywhere. For example, "abc123" sets groups 2 and 4, giving
        // hit = 2 and true, while "abcdef" gives hit = 1 and false.
        if (StringUtils.isNotBlank(password)) {
            Matcher matcher = PASSWD_PATTERN.matcher(password);
            int hit = 0;
            if (matcher.matches()) {
                hit += StringUtils.isNotBlank(matcher.group(2)) ? 1 : 0; // 小写字母
                hit += StringUtils.isNotBlank(matcher.group(3)) ? 1 : 0; // 大写字母
                hit += StringUtils.isNotBlank(matcher.group(4)) ? 1 : 0; // 数字
                hit += StringUtils.isNotBlank(matcher.group(5)) ? 1 : 0; // 特殊字符
            }
            return hit >= MIN_PASSWORD_TYPE; // 只要符合两种字符组合即可
        }
        return false;
    }

    /**
     * 过滤不合法的固话和手机号码
     * 
     * @param tel
     * @return
     */
    public static String filterInvalidateTel(String tel) {
        if (StringUtils.isBlank(tel)) {
            return null;
        }

        // Non-digits are stripped before checking, and the stripped form is returned. For example,
        // "+86-010-1234-5678" becomes "8601012345678", which matches TEL_PATTERN as 86, 0, 10,
        // 1234, 5678.
        tel = tel.replaceAll("\\D", "");
        if (validateTel(tel)) {
            return tel;
        } else {
            return null;
        }
    }
    
    /**
     * @desc 大小写字母以及数字校验
     * @param source
     * @return
     */
    public static boolean  digitalAndWordCheck(String source) {
       // The empty string returns true; null throws.
       Matcher matcher = DIGITAL_AND_WORD.matcher(source);
	   return matcher.matches();
	}
    
    /**
     * Needs a nonzero leading digit, so "0", "012" and "1.2" all return false.
     */
    public static boolean digitalValidate(String digital) {
    	Matcher matcher = DIGITAL_VAL.matcher(digital);
    	return matcher.matches();
    }
    
    
    
    /**
     * Manual check that prints false for "1.2".
     */
    public static void main(String[] args) {
    	String source = "1.2";
    	Matcher matcher = DIGITAL_VAL.matcher(source);
    	System.out.println(matcher.matches());
	}
    
    // 8-16位, 必须同时包含数字、小写字母和大写字母
    private static final String PASSWD_PATTERN_DEFAULT = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,16}$";
    
    /**
     * The lookaheads require at least one digit, one lowercase and one uppercase letter, and "."
     * does not match line terminators.
     */
    public static final boolean validatePasswordDefault(String password){
    		return password.matches(PASSWD_PATTERN_DEFAULT);
	
    }

}
