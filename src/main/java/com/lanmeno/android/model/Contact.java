/*
 * Plain mutable holder for one contact's names, phone, email list, photo URI, selection flags and
 * index.
 */
package com.lanmeno.android.model;

import java.util.ArrayList;

public class Contact {
	public String firstName;
	public String lastName;
	public String displayName;
	public String phone;
	public String email;
	public String photo_uri;
	public ArrayList<String> emails;
	public boolean choosePhone;
	public boolean chooseEmail;
	public int index;
}
