/*
 * Stands in for androidx.activity.result.ActivityResultLauncher (AndroidX Activity library), with
 * only launch: starts the request a registration stands for, with the given input.
 */
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
