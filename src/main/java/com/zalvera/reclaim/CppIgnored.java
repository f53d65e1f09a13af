package com.zalvera.reclaim;

/**
 * Indicates that this item should be ignored by cpp-class generator
 */
public @interface CppIgnored {}
