package com.lorrorex.games;

/** Compile-time distribution profile. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrorex.games";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean DIRECT_BILLING = true;
  public static final boolean HOSTING_API = true;
  public static final boolean LOCAL_CORES = true;

  public static final boolean LOCAL_SNES = LOCAL_CORES;

  public static final String API_URL = "https://api.example";

  public static final String UPDATE_URL = "https://api.example";

  /** X.509 SubjectPublicKeyInfo PEM only; no private key. */
  public static final String LEASE_PUBLIC_KEY =
      "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2i6zeVXPPsC+iMXlpMVb\nul9GDgKPR088YBM0a8bJdyGooBk4/t95hY0XKqko5P9b9L2KkjwFeijZW95ythwF\nkGZIAcnFCRchcVx+VT8qE/6NZCi1URifq0ar3AEg2NwZd1rlmZZexJ1cwzUI+RGd\nuIjlz/RUfJm0RflF5n/9nxuPgxKs7IS8Q6cn1hDSPe1sBFu70sJ142Gz62jA+nd+\niEKJZTH8/7e/8wiXKj7ufV2Hwzh+NM4ZDFSfUJrYlb99/6FTeaqWGJ4o34njoQM5\nhKQnRjoGZlUbIMyPG/0etPanvzZwt8qd/pZXIEwwJhgS0PnI52MApM1CuTV9oGWd\nuwIDAQAB\n-----END PUBLIC KEY-----\n";
}
