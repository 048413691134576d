/* Stand-in for a support library that Flasher loads (libusb, libjaylink, libusbserial): the
   simulated adapters of the other stand-in libraries need nothing from it, so it holds nothing. */
