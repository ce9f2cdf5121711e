/*
 * Declares an empty class with no fields or methods.
 */
package com.lanmeno.android.asyncTasks;

public class PostReadMessageOperation {
}
