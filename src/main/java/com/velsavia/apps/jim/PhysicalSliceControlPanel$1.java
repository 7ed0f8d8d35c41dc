package com.velsavia.apps.jim;

/* SYNTHETIC */ class PhysicalSliceControlPanel$1 {}
