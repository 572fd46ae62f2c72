package me.dm7.barcodescanner.zbar;

/** Application-specific resources. */
public final class R {
	public static final class attr {
		public static final int borderAlpha = 2130772225;
		public static final int borderColor = 2130772218;
		public static final int borderLength = 2130772221;
		public static final int borderWidth = 2130772220;
		public static final int cornerRadius = 2130772223;
		public static final int finderOffset = 2130772226;
		public static final int laserColor = 2130772217;
		public static final int laserEnabled = 2130772216;
		public static final int maskColor = 2130772219;
		public static final int roundedCorner = 2130772222;
		public static final int shouldScaleToFill = 2130772215;
		public static final int squaredFinder = 2130772224;
	}
	public static final class color {
		public static final int viewfinder_border = 2131492961;
		public static final int viewfinder_laser = 2131492962;
		public static final int viewfinder_mask = 2131492963;
	}
	public static final class integer {
		public static final int viewfinder_border_length = 2131296256;
		public static final int viewfinder_border_width = 2131296257;
	}
	public static final class styleable {
		public static final int BarcodeScannerView_borderAlpha = 10;
		public static final int BarcodeScannerView_borderColor = 3;
		public static final int BarcodeScannerView_borderLength = 6;
		public static final int BarcodeScannerView_borderWidth = 5;
		public static final int BarcodeScannerView_cornerRadius = 8;
		public static final int BarcodeScannerView_finderOffset = 11;
		public static final int BarcodeScannerView_laserColor = 2;
		public static final int BarcodeScannerView_laserEnabled = 1;
		public static final int BarcodeScannerView_maskColor = 4;
		public static final int BarcodeScannerView_roundedCorner = 7;
		public static final int BarcodeScannerView_shouldScaleToFill = 0;
		public static final int BarcodeScannerView_squaredFinder = 9;
		public static final int[] BarcodeScannerView = {
			0x7f0100f7, 0x7f0100f8, 0x7f0100f9, 0x7f0100fa,
			0x7f0100fb, 0x7f0100fc, 0x7f0100fd, 0x7f0100fe,
			0x7f0100ff, 0x7f010100, 0x7f010101, 0x7f010102
		};
	}
}
