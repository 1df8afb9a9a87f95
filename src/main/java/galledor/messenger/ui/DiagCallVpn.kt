/*
 * Three-state VPN indicator; UNKNOWN covers cases that are neither ON nor OFF.
 */
package galledor.messenger.ui

enum class DiagCallVpn { ON, OFF, UNKNOWN }
