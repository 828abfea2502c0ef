package com.raltalix.digivents.data.digichat.dto;

import java.util.List;

/**
 * One page of a hub list answer.
 */
public class Page<T> {
    public List<T> list;
    public PaginationMeta paginationMeta;

    public static class PaginationMeta {
        public int totalPages;
    }
}
