package com.ixtavan.wedo.sal.dto.clazz;

public class ClassStudentAddDto {
	//TODO: 定义要添加班级的信息
}
