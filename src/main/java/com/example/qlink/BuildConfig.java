package com.example.qlink;

public final class BuildConfig {
}
