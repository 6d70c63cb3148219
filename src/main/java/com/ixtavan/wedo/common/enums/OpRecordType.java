/*
 * Defines kinds of operation-log entry, each with a code, a label and a content template.
 * Constants are looked up by code through a map filled from values() when the class initializes.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum OpRecordType {
    ADD_CLUE(0, "新增线索", "新增线索，姓名：{%s}， 手机号：{%s}"),
    /**
     * A %d template needs an integral argument such as the row count; a Double there throws
     * IllegalFormatConversionException.
     */
    IMPORT_CLUE(1, "导入线索", "成功导入线索%d条"),
    MERGE_CLUE(2, "合并线索", "合并线索 {%s} 和 {%s}，合并后姓名:{%s}，手机号：{%s}"),
    EXPORT_CLUE(3, "导出线索", "导出%d条数据"),
    EXPORT_STUDENT(4, "导出学员", "导出%d条数据"),
    EXPORT_REPORT_RECORD(5, "导出报名记录", "导出%d条数据"),
    EXPORT_REFUND_RECORD(6, "导出退费记录", "导出%d条数据"),
    EXPORT_LESSON_TIME_RECORD(7, "导出课时统计", "导出%d条数据"),
    EXPORT_LESSON_COMSUM_RECORD(8, "导出课消统计", "导出%d条数据"),
    TRANSFORM_CLUE(9, "线索转移", ""),
    ALLOC_CLUE_BY_HAND(10, "线索手动分配", ""),
    AUTH_CHANGED(11, "权限变更", "%s修改了%s的权限"),
    GET_CLUE_FROM_POOL(12, "领取线索", "%s领取线索%s"),
    /**
     * Codes jump from 12 to 14, so get(13) returns null.
     */
    TRANSFORM_STUDENT(14, "学员转移", ""),
    ALLOC_STUDENT_BY_HAND(15, "学员手动分配", "");
    
    private int type;
    private String label;
    private String content;
    private static Map<Integer, OpRecordType> cache = Maps.newHashMap();
    private OpRecordType(int type, String label, String content) {
        this.type = type;
        this.label = label;
        this.content = content;
    }
    static{
        for(OpRecordType opType : OpRecordType.values()){
            cache.put(opType.type, opType);
        }
    }
    public int getType() {
        return type;
    }
    /**
     * Setters mutate the shared constant; changing type leaves its map entry under the old code.
     */
    public void setType(int type) {
        this.type = type;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    
    /**
     * Returns null for any code not defined above.
     */
    public static OpRecordType get(int opType){
        return cache.get(opType);
    }
    
}
