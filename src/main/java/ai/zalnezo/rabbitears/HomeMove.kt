/*
 * The four remote directions that moveHome uses to step the Home cursor.
 */
package ai.zalnezo.rabbitears

enum class HomeMove { Up, Down, Left, Right }
