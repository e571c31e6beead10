/*
 * Declares a public class with no fields or methods.
 */
package com.norsato.tern.ext;

public class DataController {

}
