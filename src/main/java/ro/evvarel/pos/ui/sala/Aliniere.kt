/*
 * Alignment choices that EditorSala.aliniaza applies to the selected objects.
 */
package ro.evvarel.pos.ui.sala

enum class Aliniere { SUS, MIJLOC, STANGA, CENTRU }
