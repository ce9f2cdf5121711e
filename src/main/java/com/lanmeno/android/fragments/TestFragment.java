/*
 * Declares a fragment that adds nothing to AzulFragment.
 */
package com.lanmeno.android.fragments;

public class TestFragment extends AzulFragment {
}
