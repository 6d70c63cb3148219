/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.dto;

import lombok.Data;

/**
 * One page of a query: pageNum is 1-based; count is the number of all matching rows, filled in by
 * the query that takes the page.
 */
@Data
public class PageDto {

    public static final int DEFAULT_PAGE_SIZE = 20;

    private int pageNum = 1;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int count;
    private int curPageCount;

    public static PageDto getDefPageDto() {
        return new PageDto();
    }

    public int firstNum() {
        return Math.max(pageNum - 1, 0) * pageSize;
    }

    public int getTotalPageNum() {
        return pageSize <= 0 ? 0 : (count + pageSize - 1) / pageSize;
    }
}
