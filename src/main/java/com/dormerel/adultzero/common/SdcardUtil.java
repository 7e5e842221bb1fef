/*
 * Declares an empty public class that holds no fields, methods or state.
 */
package com.dormerel.adultzero.common;

public class SdcardUtil
{
}
