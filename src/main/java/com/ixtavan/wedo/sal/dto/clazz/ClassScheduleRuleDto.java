package com.ixtavan.wedo.sal.dto.clazz;

import java.util.List;

import lombok.Data;

/**
 * A class's scheduling rule: its default room (and the room's school) and the default teachers
 * per course.
 */
@Data
public class ClassScheduleRuleDto {
    private Long classId;
    private String className;
    private Long schoolId;
    private Long roomId;
    private String remark;
    private List<ClassCourseListDto> defaultTeachers;
}
