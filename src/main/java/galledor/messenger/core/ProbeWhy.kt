/*
 * Lists the reasons a probe ended as it did; code gives each a short text form, with NONE shown as
 * a dash.
 */
package galledor.messenger.core

/** Причина исхода пробоя; `code` - её короткое обозначение. */
enum class ProbeWhy(val code: String) {
    DIFF("diff"),
    SAME_ADDR("same_addr"),
    NO_PHYS_ANSWER("no_phys_answer"),
    NO_TUNNEL_ANSWER("no_tunnel_answer"),
    TIMEOUT("timeout"),
    FAMILY_MISMATCH("family_mismatch"),
    NO_NODE("no_node"),
    NO_TUNNEL("no_tunnel"),
    NO_PHYS("no_phys"),
    ERROR("error"),
    NONE("-"),
}
