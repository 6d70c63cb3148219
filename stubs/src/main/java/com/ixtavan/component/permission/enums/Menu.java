/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

import java.io.Serializable;

import lombok.Data;

/**
 * A second-level menu permission.
 */
@Data
public class Menu implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String url;
}
