package com.zalvera.reclaim;

/**
 * Indicates that this class should be mapped to cpp by cpp-class generator
 */
public @interface CppMapped {}
