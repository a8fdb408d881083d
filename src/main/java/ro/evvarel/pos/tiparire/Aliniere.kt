/*
 * Three-value alignment enum for text rows, where STANGA is the default.
 */
package ro.evvarel.pos.tiparire

enum class Aliniere { STANGA, CENTRU, DREAPTA }
