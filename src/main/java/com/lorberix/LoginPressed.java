/*
 * Empty event type that carries no data; only its class identifies it.
 */
package com.lorberix;

public class LoginPressed {

}
