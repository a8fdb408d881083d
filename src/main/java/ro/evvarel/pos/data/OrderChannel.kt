/*
 * Names the three channels an order can come through, stored in Order.channel.
 */
package ro.evvarel.pos.data

enum class OrderChannel { DINE_IN, TAKEAWAY, DELIVERY }
