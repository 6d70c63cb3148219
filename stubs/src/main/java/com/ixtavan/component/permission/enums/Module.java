/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A first-level menu permission and the second-level menus under it that the user holds.
 */
@Data
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;
    private String text;
    private String url;
    private List<Menu> menus;
}
