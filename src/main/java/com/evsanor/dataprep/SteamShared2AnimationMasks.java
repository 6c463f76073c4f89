/*
 * Holds eight parallel tables in which the same index in each array describes one region. TARGET
 * and SIZE give a start offset and a length. LINUX and WINDOWS give one offset per platform
 * variant. SOURCE_SHA holds a hex digest string and POSITIONS an encoded string.
 */
package com.evsanor.dataprep;

final class SteamShared2AnimationMasks {
    /**
     * The starts ascend and the regions never overlap, since each TARGET plus its SIZE is at most
     * the next TARGET. For example, 793920 + 8216 = 802136 is exactly the second start, and 802136
     * + 8028 = 810164 stays below 810168.
     */
    static final int[] TARGET = {
        793920, 802136, 810168, 820072, 823872, 827064, 832368, 1041008,
    };
    /**
     * These are lengths in bytes, and each one pairs with the TARGET at the same index.
     */
    static final int[] SIZE = {
        8216, 8028, 9900, 3800, 3188, 3000, 3204, 3732,
    };
    /**
     * Each entry exceeds the WINDOWS entry at the same index by 320968, for example 2358376 -
     * 2037408. That gap equals 5824160 - 5503192, the difference between the two source sizes that
     * SteamShared2Animations accepts.
     */
    static final int[] LINUX = {
        2358376, 2412192, 2420224, 2379784, 2383584, 2386776, 2389776, 2392984,
    };
    /**
     * These values keep the same index order as LINUX, so LINUX[i] - WINDOWS[i] = 320968 for every
     * i shown.
     */
    static final int[] WINDOWS = {
        2037408, 2091224, 2099256, 2058816, 2062616, 2065808, 2068808, 2072016,
    };
    /**
     * Each string has 64 hex digits, the same form as the PLAN digest that SteamShared2Animations
     * compares against.
     */
    static final String[] SOURCE_SHA = {
        "ddffb8c0778d754773dbbc180f87fc0dacdb4b22e4769414fcfa495278436e04",
        "62643d0160c50fc1cd1240fec99e6a3e9c05e2b92c3fd6f1c3b7e3687b2d7353",
        "f0ff17d7f8807981846f18829662d8b9a02ae29ba88688783dbe9d763d1dea43",
        "7ec0eed90e21c9246605e6f13a69c3eb70a8034d7b7cc71840c069ec8cc348ed",
        "a3d51876b0d8cc7419c975abb0bd1718b184c248ef29d1660357b93b2a3f08b0",
        "ad6cbb970447befc76761f95195c9352685a8b85a615c2bcf1bf069ffaba2057",
        "4f909b6634d1f3d14df8d78611bae2c9ec61933d1a66f6cf3fc5628a6265c5fb",
        "631f6f4ebfb18cc3ae6e86ce0bc575bce19e4299a4de4351c07017baa10d5873",
    };
    /**
     * The strings differ in length per region, so their lengths carry no fixed relation to SIZE.
     */
    static final String[] POSITIONS = {
        "3AXgBfAF9AVkBmgGeAZ8BgAHBAd0B3gHiAeMB6AHEAgUCIQIiAiYCKwIsAgMCRAJOAmUCZgJvAnACRwKI"
            + "ApECkgKqAq4CrwKQAtEC7QLuAvIC8wL3As8DEAMUAxUDGQMxAzIDNwM7AzwDFANeA3UDdgN6A38DQAOX"
            + "A5gDnAOdA6IDvgO/A4QD5QPmA/0D/gPIBB8EIAQpBCoEAQRCBEsETARKBIsEpwSoBKwErQSJBMoE6wTs"
            + "BPEE9QTNBRIFFwUvBRYFVwVbBVwFcwV0BXgFeQV9BX4FVQWWBZZFtwW8BZkF2gXeBd8F+wX8BeIGIwY/"
            + "BgAGRAZFBmYGZwZDBoQGiAaNBo4GpQamBqoGrwawBocGyAbMBs0G7gbvBvMG9Ab",
        "zAfQB/gHHAggCDAINAgcCSAJMAk0CcwJ0An0CfgJHAogCjAK9AowCzQLzAvQC/QL+AsIDBwMIAwwDDQMz"
            + "AzQDPQM+AwIDQwNMA00DcwN0A30DfgNHA4gDjAONA7MD9AP9A/4DwgQDBAcECAQzBDQEPQQ+BAIEQwRM"
            + "BE0EcwR0BEIEgwSHBI0EucS7xL0EvgSHBMgEzATzBPQE+8T9BP4ExwUIBT0FPgUCBUMFTAVNBXMFdAVC"
            + "BYMFjAWNBbnFu8WCBcMFxwXIBfMF9AX7xccGCAYMBg0GAgZIBk=",
        "rA2wDcANxA3UDdgN6A3sDSQOKA58DoAOkA6UDrgOvA74DkwPUA9gD2QPdA94D4gPxA/IDxwQIBBEEEgQW"
            + "BBcEBgRaBFkEmgSeBJ8EowSkBKgEqQSuBIEEwgTXBNgE5gTnBMsFFQUWBRoFGwUpBR0FXgVpBWoFcwV0"
            + "BXgFeQV9BX4FQgWDBZIFrAWtBZEF1gXXBdsF3AXgBeEF+QX6BcgGSQZNBk4GUgZTBmEGYgZ8Bn0GRgaH"
            + "BpUGlgahBqIGrAawBrEGtgaJBsoG2wbfBuAG7gbvBv0G/gbOByIHIwcxByUHcQdyB0AHgQeFB4YHiweZ"
            + "B5oHtAe1B74HjQfZB+MH5AfpB+0H7gfCCA=",
        "SAZMBnAGdAaEBogGrAbIBswG8Ab0BggHLAcwB4QHiAesB7AHyAfMB/AH9AcICCwIMAhICEwIcAh0CIgIr"
            + "AiwCAQJCAksCTAJSAlMCXAJdAmICawJsAksCjAK",
        "2wXjBfwFAAYQBhQGOAY8BmMGfAaABpAGlAaVBrgG/AYABxAHFAeQB5EHlAeVBw==",
        "2AXcBQQGbAZwBg==",
        "CAYMBhwGIAYwBjQGTAZQBmAGZAZ0BngGzAbQBlQHWAfwB/QH",
        "DwYTBiMGJwYsBjAGMQZUBlgGrAawBtgGLAcwB1QHWAenBxAIFAhPCGgIbAj8CEwJUAk=",
    };

    private SteamShared2AnimationMasks() {
    }
}
