/*
 * Empty interface without Dagger annotations, so it binds nothing.
 */
package com.android.touchit.dependencies.components

interface FragmentComponent {
}
