/*
 * Holds a one-byte tag paired with a string value.
 */
package com.beldatra.base.rpc;

final class Token {
	 byte tag;
	 String value;
}
