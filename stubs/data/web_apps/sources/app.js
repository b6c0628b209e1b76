window.demoApp = "离线";
