package com.cyvivik.core.attributes;

/**
 * Mathematical operations that can be applied to attributes
 */
enum AttributeOperation {
    /** Add a value to the current attribute value */
    ADD,
    
    /** Subtract a value from the current attribute value */
    SUBTRACT,
    
    /** Multiply the current attribute value by a factor */
    MULTIPLY,
    
    /** Divide the current attribute value by a factor */
    DIVIDE,
    
    /** Set the attribute to an absolute value */
    SET
}
