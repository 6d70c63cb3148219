/*
 * Expands a repeat rule into lesson dates. Each constant gives a Calendar field and, through
 * getLength, how far one step moves (Week and WeekDIY move 7 days per range, Quarter moves 3
 * months). The getAvaliableDays overloads clone and advance a start Calendar either until an end
 * date or for a repeat count. The five-argument form also expands chosen weekdays or explicit
 * timestamps. getByCode resolves stored codes through a map built at class load.
 */
package com.ixtavan.wedo.common.enums.schedule;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public enum RepeatUnit {
	/**
	 * NONE has no calendar field; the count-based overloads return before asking for one because
	 * its code is negative.
	 */
	NONE(-1) {
		protected int getCalendarType() {
			throw new UnsupportedOperationException("NONE REPEAT.");
		}
	},
	Day(0) {
		@Override
		public int getCalendarType() {
			return Calendar.DAY_OF_MONTH;
		}
	},
	Week(1) {
		@Override
		public int getCalendarType() {
			return Calendar.DAY_OF_MONTH;
		}
		@Override
		protected int getLength(int repeatRange) {
			return 7 * repeatRange;
		}
	},
	Month(2) {
		@Override
		public int getCalendarType() {
			return Calendar.MONTH;
		}
	},
	Quarter(3) {
		@Override
		public int getCalendarType() {
			return Calendar.MONTH;
		}
		@Override
		protected int getLength(int repeatRange) {
			return 3 * repeatRange;
		}
	},
	Year(4) {
		@Override
		public int getCalendarType() {
			return Calendar.YEAR;
		}
	},
	CalendarDIY(5) {
		@Override
		public int getCalendarType() {
			return Calendar.DAY_OF_MONTH;
		}
	},
	WeekDIY(6) {
		@Override
		public int getCalendarType() {
			return Calendar.DAY_OF_MONTH;
		}

		@Override
		protected int getLength(int repeatRange) {
			return 7 * repeatRange;
		}
	};
	
	
	private static Map<Integer, RepeatUnit> map = new HashMap<Integer, RepeatUnit>();
	static{
		for (RepeatUnit unit : values()) {
			map.put(unit.code, unit);
		}
	}

	
	private int code;
	RepeatUnit(int code){
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	protected abstract int getCalendarType();
	/**
	 * By default one step spans repeatRange units of the calendar field, e.g. Month with range 2
	 * adds 2 months.
	 */
	protected int getLength(int repeatRange) {
		return repeatRange;
	}
	
	
	/**
	 * 重复排课的循环遍历，获得未重复的课表日期
	 * @param startDay : 课程开始日期
	 * @param endDay : 重复结束日期
	 * @param repeatRange : 每间隔几天(天/周/月...)重复一次
	 */
	public List<Calendar> getAvaliableDays(Date startDay, Date endDay, Integer repeatRange){
		// A missing or non-positive range falls back to 1, so the range check below cannot fail.
		if(repeatRange == null || repeatRange <=0){
			repeatRange = 1;
		}
		Preconditions.checkArgument(startDay != null, "开始日期错误");
		Preconditions.checkArgument(endDay != null, "结束日期错误");
		Preconditions.checkArgument(repeatRange > 0, "重复范围必须大于0");
		if(endDay.before(startDay)){
			throw new IllegalArgumentException("结束日期不能大于开始时间");
		}
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDay);
		
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDay);
		List<Calendar> resultCals = Lists.newArrayList();
		
		// The end is exclusive, e.g. Day with range 1 from the 1st to the 4th gives the 1st, 2nd
		// and 3rd.
		while(startCal.before(endCal)){
			resultCals.add((Calendar)startCal.clone());
			startCal.add(this.getCalendarType(), this.getLength(repeatRange));
		}
		return resultCals;
	}

	/**
	 * 重复排课的循环遍历，获得未重复的课表日期
	 * @param startDay : 课程开始日期
	 * @param repeatCount : 重复次数
	 * @param repeatRange : 每间隔几天/周/月重复一次
	 */
	public List<Calendar> getAvaliableDays(Date startDay, Integer repeatCount, Integer repeatRange) {
		// Null or non-positive counts become 1; counts of 100 or more fail the check below.
		if(repeatCount == null || repeatCount <=0){
			repeatCount = 1;
		}
		
		if(repeatRange == null || repeatRange <=0){
			repeatRange = 1;
		}
		Preconditions.checkArgument(startDay != null, "开始日期错误");
		Preconditions.checkArgument(repeatCount > 0 && repeatCount < 100, "重复次数范围必须在1-99");
		Preconditions.checkArgument(repeatRange > 0, "重复范围必须大于0");

		/** 
		 * 使用 startCal(课程开始日期) + repeatCount(重复次数) 推出放回值
		 */
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDay);
		List<Calendar> resultCals = Lists.newArrayList();	
		
		// Only NONE has a negative code; it yields just the start date.
		if(this.code < 0) {
			resultCals.add(startCal);
			return resultCals;
		}

		// Produces exactly repeatCount dates, e.g. Month with count 3 and range 2 from 15 January
		// gives 15 January, 15 March and 15 May.
		while(repeatCount-- > 0){
			resultCals.add((Calendar)startCal.clone());
			startCal.add(this.getCalendarType(), this.getLength(repeatRange));
		}
		return resultCals;
	}
	
	
	/**
	 * 用于自定义重复次数以及星期的重复,自定义模式通过重复的方式来规范为标准模式
	 */
	public List<Calendar> getAvaliableDays(Date startDay, Integer repeatCount, Integer repeatRange, String weekDays, String calendarDays) {
		// Only CalendarDIY, WeekDIY and Week are handled here; other units use the count-based
		// overload and ignore weekDays and calendarDays.
		if (this == RepeatUnit.CalendarDIY || this == RepeatUnit.WeekDIY || this == RepeatUnit.Week) {
		} else {
			return this.getAvaliableDays(startDay, repeatCount, repeatRange);
		}
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDay);
		List<Calendar> resultCals = Lists.newArrayList();	
		
		//自定义,直接由calendarDays进行解析,星期除外
		if(this == RepeatUnit.WeekDIY || this == RepeatUnit.Week) {

			if(repeatCount == null || repeatCount <=0){
				repeatCount = 1;
			}
			
			if(repeatRange == null || repeatRange <=0){
				repeatRange = 1;
			}
			Preconditions.checkArgument(startDay != null, "开始日期错误");
			Preconditions.checkArgument(repeatCount > 0 && repeatCount < 100, "重复次数范围必须在1-99");
			Preconditions.checkArgument(repeatRange > 0, "重复范围必须大于0");
			
			
			if(this.code < 0) {
				resultCals.add(startCal);
				return resultCals;
			}else{
				String[] days = StringUtils.split(weekDays, ",");
				List<Calendar> initCalendar = Lists.newArrayList();
				// Converts Calendar's Sunday-first numbering to 1 for Monday through 7 for Sunday,
				// e.g. Wednesday becomes 3.
				int dayOfWeek = startCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 
						7 : startCal.get(Calendar.DAY_OF_WEEK) - 1; //WeekDay从星期一开始,为1
				if(days == null || days.length == 0) { // no weekday given: the start day's own weekday
					days = new String[] { String.valueOf(dayOfWeek) };
				}
				if(days.length >= 1) {
					for(int index = 0; index < days.length; index++) {
						// Days from the start to each listed weekday; earlier weekdays wrap
						// forward by Calendar.DAY_OF_WEEK, whose value is 7, e.g. a Wednesday
						// start with weekday 1 gives -2, then 5.
						int d = NumberUtils.toInt(days[index]) - dayOfWeek;
						if(d < 0) { 	// 加上7天
							d = d + Calendar.DAY_OF_WEEK;
						}
						Calendar startCal2 = Calendar.getInstance();
						startCal2.setTime(startDay);
						startCal2.add(this.getCalendarType(), d);
						initCalendar.add(startCal2);
					}
				}
				
				// 生成所有的上课安排
				for (int index = 0; index < repeatCount; index++) {
					for (Calendar cal : initCalendar) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(cal.getTime());
						calendar.add(this.getCalendarType(), index * this.getLength(repeatRange));
						resultCals.add(calendar);
					}
				}
			}
		}else{
			// calendarDays is a comma list of epoch-millisecond timestamps; each adds one date
			// after the start date, so N entries give N+1 dates.
			String[] calendars = StringUtils.split(calendarDays, ",");
			repeatCount = calendars.length;
			resultCals.add(startCal); // 开始日期始终是要安排的日期
		
			for(int i = 0; i < repeatCount; i++){
				Calendar ca = (Calendar) startCal.clone();
				ca.setTimeInMillis(NumberUtils.toLong(calendars[i]));
				resultCals.add(ca);
			}
		}
		return resultCals;

	}
	
	/**
	 * Returns null for codes without a constant, including null.
	 */
	public static RepeatUnit getByCode(Integer code) {
		return map.get(code);
	}
}
