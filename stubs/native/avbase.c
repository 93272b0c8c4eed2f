/* Stand-in for libavbase, loaded before libMMCodecSdk by the screen-record SDK; it carries no native method the code calls. */
