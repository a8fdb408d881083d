/*
 * Lists the six kinds an ObiectSala can be; only MASA makes esteMasa true.
 */
package ro.evvarel.pos.data.sala

enum class FelObiect { MASA, PERETE, USA, SCARA, SUPRAFATA, TEXT }
