/*
 * Lists the expected localization bundles as three parallel arrays read by the same index. BUNDLES
 * gives each file name. SHA256 gives the lowercase hex SHA-256 expected when the bundle is found
 * under the StandaloneLinux64 folder, and WINDOWS_SHA256 gives the one expected under
 * StandaloneWindows64. OriginalGameDataValidator picks one hash per bundle according to the folder
 * it matched. All three arrays hold 18 entries.
 */
package com.dorritia.launcher;

final class OriginalLocalizationManifest {
	/**
	 * Each name is looked up under both StreamingAssets/aa/StandaloneWindows64/ and
	 * StreamingAssets/aa/StandaloneLinux64/, with or without the Dorritia_Data prefixes, and must
	 * be found exactly once.
	 */
	static final String[] BUNDLES = {"localization-assets-shared_assets_all.bundle",
			"localization-string-tables-chinese(simplified)(zh-hans)_assets_all.bundle",
			"localization-string-tables-chinese(traditional)(zh-hant)_assets_all.bundle",
			"localization-string-tables-czech(cs)_assets_all.bundle",
			"localization-string-tables-english(en)_assets_all.bundle",
			"localization-string-tables-french(fr)_assets_all.bundle",
			"localization-string-tables-german(de)_assets_all.bundle",
			"localization-string-tables-italian(it)_assets_all.bundle",
			"localization-string-tables-japanese(ja)_assets_all.bundle",
			"localization-string-tables-korean(ko)_assets_all.bundle",
			"localization-string-tables-polish(pl)_assets_all.bundle",
			"localization-string-tables-portuguese(pt)_assets_all.bundle",
			"localization-string-tables-russian(ru)_assets_all.bundle",
			"localization-string-tables-spanish(es)_assets_all.bundle",
			"localization-string-tables-spanish_latam_assets_all.bundle",
			"localization-string-tables-thai(th)_assets_all.bundle",
			"localization-string-tables-turkish(tr)_assets_all.bundle",
			"localization-string-tables-ukrainian(uk)_assets_all.bundle"};
	/**
	 * Entry i belongs to BUNDLES[i]. Adding, removing or reordering a name needs the same change
	 * here and in WINDOWS_SHA256. Each value is compared verbatim to a lowercase 64-character hex
	 * digest, so uppercase letters would never match.
	 */
	static final String[] SHA256 = {"10c446c917a0e3a038c37f9a1ae132e76bc65a9011ebdd07716f146641741ffe",
			"7a9bfd7308ed62d88e1ab70d923e843e1f420e81d2b33e0dde501587a2f96200",
			"efa0165ffd5fb551715e34e7e902c0c0213fec71455b93e53c63b47d8373a5ce",
			"68f67f7281a4bad9565d167b7ddf5022b842a37d7859f6925457222dcac46e51",
			"88b425367cc9b0387a4e431e69fe7f3c24f58ba1122d014b98319363112ef3af",
			"e63d85084285fa9da2458218efbce22090c08bbc483f6924871f1facf414065a",
			"f5d05f48753ad9f21294ec967401066df96d767fddda954aa769e9e9ef08a375",
			"4784cc3573d98960888680774b170d2afc38d34d022059506583a8327dd04d15",
			"4bcaf60d4c9e0da02e53ad15c04addf1255e4d3bbc4eacff935f643fc3131534",
			"06d1f3c2aa4001b87fb49456b498806f25bc2bda14b3e46f12246fcf102f0098",
			"d988faab45ec3d515d719f9df6d65eed4100c3775ee235def7456125facf9951",
			"80433690e7b08685d1557bac19c5e894618cdd3cc923141983786489314c5bdb",
			"7556fe1c725138e48b643e89667c9a675ddc21976516ee26d0fb072e94896d83",
			"c094b4860376ee9719511a285bf4d04dfab7acb4350570675da81511019c2a94",
			"23d625d1c8d354d697c973ed726329a6ba851710853e444b7469f398ad9cd0b4",
			"05fef478dfcf7c835b076153e3815db9b5677aca42b678daa1026268c44e15a6",
			"a41cf3082be7bf09208d5798461d44635a476817a48ad684c253d8b15affec4b",
			"0af172bcc79c66dcb8da78b524ab95a04ea1a4f75c226364a75102afa664db78"};
	/**
	 * Chosen only for a bundle matched under StandaloneWindows64. problem reads this array by
	 * bundle index without comparing lengths, so it must be at least as long as BUNDLES. valid
	 * rejects every archive if the lengths differ.
	 */
	static final String[] WINDOWS_SHA256 = {"e019ee56c0d08145c94374bf1694b068e255fb90aa1ba7e184863c0e20fad41e",
			"5a76e9b69b1e221e22a293def56467fa414a3e5026b79bbd6d628df5dabb9112",
			"fadfc3656362a9cfd828fc98fb83b062fd66f4acd32498645c50f27d13ba4b61",
			"ad7d486411a327358d5ff6e2fe5ad0d16166e6d7a03403aec1971f8db935d70e",
			"67fc28f87e5369ee37f587c944042c0938b218291e8f74757247e12859e85d35",
			"78181a12c9da801f5f7156ba3192bb797e6163dfba100a0558e58f603d7a86e0",
			"525c12f9e42f6e70bcd1b92362af43b213f54a3b093f6484659b05d933eed728",
			"8a8f0e2d41179037122af0cf1cde237ebd3ac5b1248d4b7a22e5cdfe16f915fc",
			"c9ef68c0a2ef6ab0a135feb8810800db7079b057cfcdb6ee17693b0a99c2d771",
			"41371622fe23c4b682117174a7b5e816083146c15a9de50a842b2290bc3bbdd6",
			"75965880b19bffea1cb4ac4eed7ffdd9f5b735847c63a65f38d0aa5ddf37816b",
			"bd8827738de781bd00c76b197c9f75f18185489086a257fd8b283f2c2718015a",
			"e3cec3fab792d39448cf8e4c33028d216aeb78eb7c8fbd579082229110631482",
			"b4c5c66405aae9c33d84ef94cae0929bd96f4141646602e9a77264fd90469981",
			"bc6cc17efcc244067ecd7524654e3c4dd4e1d35da64d6bc5ed10c7f9b761a5e9",
			"a1a3a1476bd915fc6f854c83bc6a3e69bd6b9bc26e77bb84f94d48b755ac2095",
			"c6add2553e63b59c6ccf33485cbb9f3a3623825a6c68d152819351d94a098d64",
			"c1b7f4712ad798334d71d319f26d3aedf2667b997ce92a39f9c3e29a300f3084"};

	/**
	 * Only the static arrays are used, so no instance is ever created.
	 */
	private OriginalLocalizationManifest() {
	}
}
