/*
 * Declares the contract for import handlers, one per ShowInfoType returned by getProcessType.
 * validateHeader checks the header row, initialData prepares data for matching, and saveSingleData
 * stores one row under a REQUIRES_NEW transaction, so each saved row commits on its own.
 * saveSingleData reports its outcome through SingleSaveErrorResult.
 */
package com.ixtavan.wedo.sal.upload.service;

import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** 
* @Description: 导入数据时对于数据的处理类，调用对应service保存数据
*/
public interface ImportDataProcessService {

    /**
     * 
     * 处理类的类型
     *
     * @return
     */
    ShowInfoType getProcessType();

    /*
     * 验证表头数据格式是否合法 
     * return true:表头一致；false：表头不一致，无法进行后面的处理
     */
    boolean validateHeader(List<String> headers);

    /**
     * 保存单条数据信息
     * requires_new:每次保存新建一个新事务，保存完即提交
     * @param taskId 批次ID
     * @param headers
     * @param rowData 数据
     * @return
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    SingleSaveErrorResult saveSingleData(Long orgId, Long taskId, Integer dataIndex, List<String> headers, Object[] rowData, Long operatorId);
    
    /**
     * 
     * 初始化数据，用于匹配数据
     *
     */
    void initialData();

    
    /**
     * Both constructors leave isSuccess false, so a result means failure unless
     * createSuccessResult built it. Lombok names the setter setSuccess for the boolean isSuccess.
     */
    @Data
    public class SingleSaveErrorResult {
        private String errorMsg;
        private Exception exception;
        private boolean isSuccess;
        
        public SingleSaveErrorResult(String errorMsg){
            this.errorMsg = errorMsg;
        }
        
        public SingleSaveErrorResult(Exception exception){
            this.exception = exception;
        }
        
        /**
         * On success the message is still stored in errorMsg.
         */
        public static SingleSaveErrorResult createSuccessResult(String msg) {
            SingleSaveErrorResult result = new SingleSaveErrorResult(msg);
            result.setSuccess(true);
            return result;
        }
    }
    
    @Data
    public class BatchSaveResult {
        /**
         * Both index lists start empty rather than null, so callers can add indexes straight away.
         */
        private List<Integer> failIndexs = Lists.newArrayList();
        private List<Integer> repeatIndexs= Lists.newArrayList();
    }
}
