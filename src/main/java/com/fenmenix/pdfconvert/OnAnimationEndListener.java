/*
 * Package-private single-method callback interface signalling that an animation has ended.
 */
package com.fenmenix.pdfconvert;

interface OnAnimationEndListener {
    void onAnimationEnd();
}
