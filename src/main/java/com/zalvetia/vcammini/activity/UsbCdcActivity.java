/*
 * Empty abstract activity extending BaseActivity, adding no members of its own.
 */
package com.zalvetia.vcammini.activity;

public abstract class UsbCdcActivity extends BaseActivity {
}
