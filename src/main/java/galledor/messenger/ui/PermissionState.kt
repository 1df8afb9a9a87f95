/*
 * Lists the permission states published by PeoplePort.contactsPermission.
 */
package galledor.messenger.ui

enum class PermissionState { NOT_DETERMINED, LIMITED, GRANTED, DENIED }
