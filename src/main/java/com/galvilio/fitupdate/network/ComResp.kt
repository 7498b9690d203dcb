/*
 * Mutable holder for a single success flag.
 */
package com.galvilio.fitupdate.network

data class ComResp(
  var isSuccess: Boolean
)
