/*
 * Reads an uploaded file either one row at a time through readData or all at once through
 * readDatas, and releases it with close.
 */
package com.ixtavan.wedo.sal.upload.service;

import java.io.IOException;
import java.util.List;

public interface UploadFileReaderService {

    /**
     * 
     * 获取数据长度
     *
     * @return
     */
    int getDataLength() throws IOException;
    
    /**
     * 
     * 读取数据
     *
     * @return
     */
    Object[] readData() throws IOException;

    List<Object[]> readDatas() throws IOException;

    /**
     * 
     * Close reader
     *
     */
    void close();
}
