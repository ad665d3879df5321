package app.markers

/** Empty marker interface. **/
interface SecondMarker
