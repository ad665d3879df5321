package app.markers

/** Empty marker interface. **/
interface Marker
