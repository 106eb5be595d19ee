/* SKELETON (helper fills). */
package com.calvevo.selectFile;

public class MusicSelectActivity extends BaseActivity {
}
