package com.e1c.chassis.config.schema.yaml.sample;

/**
 * Log levels of the test schema.
 */
public enum LogLevel
{
    DEBUG, INFO, ERROR
}
