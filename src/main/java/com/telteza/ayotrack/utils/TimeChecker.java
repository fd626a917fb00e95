package com.telteza.ayotrack.utils;

/** Named by the adapters as a field type; they call none of its members. */
public class TimeChecker {
}
