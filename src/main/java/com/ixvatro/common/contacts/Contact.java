/*
 * Empty type with no members; contact lookups return Odv objects instead.
 */
package com.ixvatro.common.contacts;

public class Contact {
}
