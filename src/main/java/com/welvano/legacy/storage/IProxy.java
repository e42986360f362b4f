package com.welvano.legacy.storage;

/** Marker interface tracked while resolving root handlers. */
public interface IProxy {}
