/*
 * Builds an HTML script block that gives an ad page a global mraid object and a window.MRAID_ENV
 * that holds the renderer version. Each command and query in mraid forwards to a native JavaScript
 * interface named JsAdInterface, so the host must register that interface under that name. Events
 * flow the other way: native code calls mraid.call(name, param), which runs the callback stored
 * for that name, if any.
 */
package com.brirarix.renderer.infrastructure.mraid

/**
 * Each event name holds one callback. addEventListener replaces any earlier callback for that
 * name, and removeEventListener deletes by name alone, ignoring cb. getMaxSize reports the same
 * screen width and height as getScreenSize.
 */
object JsFacade {

    /**
     * Must equal the identifier that the script calls directly, JsAdInterface.
     */
    const val className = "JsAdInterface"

    /**
     * trimIndent removes the shared leading indentation, and the version is placed between single
     * quotes inside the script.
     */
    fun facade(rendererVersion: String) = """ 
            <script>
                window.MRAID_ENV = {
                    sdk: 'BriraRix Android Renderer',
                    sdkVersion: '$rendererVersion',
                };
                console.log(window.MRAID_ENV.sdk + ' (version: ' + window.MRAID_ENV.sdkVersion + ')')

                var mraid = {
                      callbacks: {},
                      call: function(name, param){
                        console.log("CALL " + name + " " + this.callbacks[name])
                        if(this.callbacks[name] !== undefined){
                          this.callbacks[name](param)
                        }
                      },
                      close: function(){
                        JsAdInterface.close();
                      },
                      open: function(link){
                        JsAdInterface.open(link);
                      },
                      expand: function(){
                        JsAdInterface.expand();
                      },
                      addEventListener: function(name, cb){
                        console.log("LISTEN " + name + " " + cb)
                        this.callbacks[name] = cb // TODO: Adding a listener should overwrite the previous listener? 
                      },
                      removeEventListener: function(name, cb){
                        console.log("DELETED CALL " + name)
                        delete this.callbacks[name]
                      },
                      getState: function(){
                        const state = JsAdInterface.getState()
                        console.log("STATE " + state)
                        return state
                      },
                      getVersion: function(){
                        return JsAdInterface.getVersion()
                      },
                      useCustomClose: function(value){
                        JsAdInterface.useCustomClose(value)
                      },
                      getScreenSize: function() {
                        return { width: JsAdInterface.getScreenWidth(), height: JsAdInterface.getScreenHeight() }
                      },
                      getMaxSize: function() {
                        return { width: JsAdInterface.getScreenWidth(), height: JsAdInterface.getScreenHeight() }
                      },
                }
            </script>
        """.trimIndent()
}
