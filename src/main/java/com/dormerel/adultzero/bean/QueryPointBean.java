package com.dormerel.adultzero.bean;

/**
 * Plain reply holder for a points query: status code, message and the point balance.
 */
public class QueryPointBean extends ChangePointBean {
}
