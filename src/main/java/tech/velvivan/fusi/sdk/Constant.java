/*
 * Declares an empty class with no fields or methods.
 */
package tech.velvivan.fusi.sdk;

public class Constant {

}
