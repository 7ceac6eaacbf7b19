package com.torvodor.client.worklist.core.data;

/**
 * One status that an {@link ANDCondition} of a status dimension tests for.
 */
public class StatusCondition {
}
