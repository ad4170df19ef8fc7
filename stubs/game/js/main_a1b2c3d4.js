console.log("sample game 1.0.1");
