package com.tencent.kgvmp.handler;

class SpaPlaceholder {
}
