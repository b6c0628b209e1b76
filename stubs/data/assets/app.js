window.demoApp = {name: "demo"};
