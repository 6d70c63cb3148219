package com.ixtavan.wedo.sal.message.dto;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * One page of a list, with the page that the query filled in (its count is all matching rows).
 */
@Data
public class PageInfo<T> {
    private List<T> list;
    private PageDto page;

    public PageInfo(List<T> list, PageDto page) {
        this.list = list;
        this.page = page;
    }
}
