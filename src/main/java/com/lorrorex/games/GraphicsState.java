/*
 * Builds the JSON record of the graphics quality a session actually got, from the requested
 * profile, the catalogue entry, the core's option manifest, the framebuffer size and the filter
 * state. Only the "hd" profile is interpreted further. Any other profile passes through unchanged
 * as the quality. An internal upscale is reported only when the core confirms it queried the
 * relevant options with the expected values.
 */
package com.lorrorex.games;

import org.json.JSONObject;

final class GraphicsState {
    /**
     * True only when the option entry exists, queried_by_core is true and the value matches as a
     * string. For example, {"value":"2","queried_by_core":false} gives false, because a value that
     * was set but never read counts as not applied.
     */
    static boolean consumed(JSONObject options, String key, String value) {
        JSONObject option = options.optJSONObject(key);
        return option != null && option.optBoolean("queried_by_core")
                && value.equals(option.optString("value"));
    }

    static JSONObject describe(String profile, JSONObject catalogue, JSONObject manifest,
            int frameWidth, int frameHeight, boolean bilinear, boolean reduced)
                    throws Exception {
        String quality = profile;
        // Any profile other than light, including an unknown one, gets the "Original" label.
        String label = "light".equals(profile) ? "Leve" : "Original";
        String reason = "";

        if ("hd".equals(profile)) {
            quality = bilinear ? "presentation_filter" : "native";
            label = bilinear ? "HD — Filtro aprimorado" : "HD — Sem melhoria ativa";
            // A catalogue performance_reason replaces the default text. The notes below are
            // appended to it.
            reason = catalogue.optString("performance_reason",
                    "Resolução nativa; sem receita de aumento interno para este motor.");
            String engine = catalogue.optString("engine");

            if ("pcsx_rearmed-7b0e8f8".equals(engine)
                    && consumed(manifest, "pcsx_rearmed_neon_enhancement_enable", "enabled")) {
                quality = bilinear ? "presentation_filter_neon_enabled" : "neon_enabled";
                label = bilinear ? "HD — Filtro + NEON 2× ativo" : "HD — NEON 2× ativo";
                reason = "Opção NEON 2× consultada pelo núcleo. A escala interna exata depende "
                        + "do modo de vídeo do jogo; não é inferida só do tamanho do framebuffer.";
            } else if ("mupen64plus_next-15bada8".equals(engine)
                    && consumed(manifest, "mupen64plus-EnableNativeResFactor", "2")
                    && consumed(manifest, "mupen64plus-rdp-plugin", "gliden64")) {
                quality = bilinear ? "presentation_filter_n64_2x_enabled" : "n64_2x_enabled";
                label = bilinear ? "HD — Filtro + N64 2× ativo" : "HD — N64 2× ativo";
                reason = "Fator interno 2× consultado por GLideN64; resolução de saída é "
                        + "independente. Ganho sobre Original depende da resolução nativa da "
                        + "cena e da configuração anterior.";
            }

            // The note is appended only when no engine-specific upgrade was confirmed.
            if ("presentation_filter".equals(quality) || "native".equals(quality)) {
                reason += " Aumento interno não confirmado; somente os filtros informados "
                        + "estão ativos.";
            }

            // The reduced state overrides the label from any branch, but quality keeps its
            // upgraded value.
            if (reduced) {
                reason += " Filtro desativado; redução do núcleo, quando necessária, somente na próxima abertura.";
                label = "HD — Reduzido por desempenho";
            }
        }

        // core_scale_confirmed is always JSON null here. presentation_filter comes only from the
        // bilinear flag.
        return new JSONObject().put("requested_profile", profile)
                .put("applied_quality", quality).put("label", label)
                .put("core_scale_confirmed", JSONObject.NULL)
                .put("framebuffer_width", frameWidth)
                .put("framebuffer_height", frameHeight)
                .put("presentation_filter", bilinear ? "bilinear" : "nearest")
                .put("reduced", reduced).put("reason", reason);
    }
}
