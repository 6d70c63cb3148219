/*
 * Tracks the progress of one upload task. Each of the success, repeat and fail counters also bumps
 * completeCount, and getCompleteRate turns completeCount against totalCount into a 0-100 figure.
 */
package com.ixtavan.wedo.sal.upload.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/** 
* @Description: 上传任务状态封装类
*/
@Data
public class TaskStatus {
    
    private List<String> headers; //标题
    private int totalCount; //总数据数
    private int successCount; //成功数
    private int repeatCount; //重复数
    private int failCount; //失败数
    private int completeCount; //完成数
    private int completeRate; //完成率 (0-100)
    //错误文件的下载URL
    private String errorFileUrl;
    private Exception exception;
    
    public TaskStatus(List<String> headers, int totalCount){
        this.headers = headers;
        this.totalCount = totalCount;
    }
    
    public TaskStatus(){
    }
    
    /**
     * increaseCompleteCount runs first, so completeCount equals success plus repeat plus fail,
     * unless increaseCompleteCount is also called directly.
     */
    public void increaseSuccessCount() {
        increaseCompleteCount();
        successCount += 1;
    }
    
    public void increaseRepeatCount() {
        increaseCompleteCount();
        repeatCount += 1;
    }
    
    public void increaseFailCount() {
        increaseCompleteCount();
        failCount += 1;
    }
    
    public void increaseCompleteCount() {
        completeCount += 1;
    }

    /**
     * 计算完成率，全部处理完但错误文件尚未生成时停留在99
     *
     * @return
     */
    public int getCompleteRate() {
        // A total of zero returns 0 here, before the BigDecimal division below could divide by
        // zero.
        if(this.totalCount == 0) {
            return 0;
        }
        
        // Finished rows with failures or repeats stay at 99 until errorFileUrl is set, and only
        // then reach 100.
        if(this.completeCount == this.totalCount && 
                (this.failCount > 0 || this.repeatCount > 0) && StringUtils.isBlank(this.errorFileUrl)) { //完成，但是有失败数或者重复数
            this.completeRate = 99;
        }else {
            // The dividend has scale 0, so the quotient is truncated to a whole number: 7 of 9
            // gives 700/9 = 77.7, which becomes 77.
            this.completeRate = new BigDecimal(this.completeCount).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(this.totalCount), RoundingMode.DOWN).intValue();
        }
        // The getter also writes the completeRate field, so that field is only current after a
        // call here.
        return this.completeRate;
    }
}
